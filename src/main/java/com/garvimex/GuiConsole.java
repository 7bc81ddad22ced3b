/*
 * Opens a desktop console window that mirrors the process's standard output and error and feeds
 * typed lines back as commands. open builds the window on the Swing event thread, then swaps
 * System.out and System.err for streams that copy every byte to the old stream and a log file and
 * push each completed line into the text area. Typed text and the window's close button both feed
 * one blocking queue, which another thread drains through takeCommand. Closing the window only
 * queues "exit" and leaves shutdown to whoever reads it.
 */
package com.garvimex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

final class GuiConsole {
    /**
     * Filled from the event thread (Send, Enter, window close) and emptied by takeCommand on
     * another thread. It is unbounded, so offer never fails.
     */
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private final JTextArea output = new JTextArea();

    private GuiConsole(Path iconPath) {
        output.setEditable(false);
        output.setFont(new Font("Consolas", Font.PLAIN, 13));
        output.setBackground(new Color(22, 24, 28));
        output.setForeground(new Color(225, 225, 225));
        output.setCaretColor(Color.WHITE);
        output.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JTextField input = new JTextField();
        input.setFont(new Font("Consolas", Font.PLAIN, 13));

        JButton send = new JButton("Send");
        send.addActionListener(event -> sendCommand(input));
        input.addActionListener(event -> sendCommand(input));

        JPanel inputPanel = new JPanel(new BorderLayout(6, 0));
        inputPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        inputPanel.add(input, BorderLayout.CENTER);
        inputPanel.add(send, BorderLayout.EAST);

        JFrame frame = new JFrame("Junkyard's Music Bot Console");
        // The frame never closes itself; the listener below turns the close button into an "exit"
        // command.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                commands.offer("exit");
            }
        });
        // A missing icon file is ignored and the default icon is kept.
        if (Files.isRegularFile(iconPath)) {
            frame.setIconImage(new ImageIcon(iconPath.toString()).getImage());
        }
        frame.add(new JScrollPane(output), BorderLayout.CENTER);
        frame.add(inputPanel, BorderLayout.SOUTH);
        frame.setSize(900, 540);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    static GuiConsole open(Path iconPath, Path logPath) throws IOException {
        // Returns null on a headless system, so callers get no window and must handle that.
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        // A failure to apply the system look and feel is ignored, and Swing's default is used.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }
        // A lambda cannot assign a local variable, so a one-element array carries the instance
        // out. invokeAndWait ensures it is set before it is read below.
        GuiConsole[] holder = new GuiConsole[1];
        try {
            SwingUtilities.invokeAndWait(() -> holder[0] = new GuiConsole(iconPath));
        } catch (Exception ex) {
            throw new IOException("Could not open GUI console", ex);
        }

        // logPath needs a parent directory part; that directory is created if missing.
        Files.createDirectories(logPath.getParent());
        // Kept so every byte still reaches the original console as well as the window and the log.
        PrintStream originalOut = System.out;
        PrintStream originalErr = System.err;
        // false truncates the file, so each run starts a fresh log. Standard output and error
        // share this one stream.
        FileOutputStream logFile = new FileOutputStream(logPath.toFile(), false);
        PrintStream guiOut = new PrintStream(new GuiOutputStream(holder[0], originalOut, logFile), true, StandardCharsets.UTF_8);
        PrintStream guiErr = new PrintStream(new GuiOutputStream(holder[0], originalErr, logFile), true, StandardCharsets.UTF_8);
        // Redirection happens only after the window exists, because each GuiOutputStream calls
        // append on it.
        System.setOut(guiOut);
        System.setErr(guiErr);
        return holder[0];
    }

    /**
     * Blocks until a typed command, or the "exit" queued by closing the window, arrives.
     */
    String takeCommand() throws InterruptedException {
        return commands.take();
    }

    private void sendCommand(JTextField input) {
        String text = input.getText().trim();
        // Blank input is ignored and left in the field.
        if (text.isEmpty()) {
            return;
        }
        // The echo goes straight to the text area, not through System.out, so typed commands are
        // not written to the log file.
        append("> " + text + System.lineSeparator());
        commands.offer(text);
        input.setText("");
    }

    private void append(String text) {
        // Writers call this from any thread, and Swing components must be touched on the event
        // thread, so the update is queued there. Moving the caret to the end keeps the view
        // scrolled to the newest line.
        SwingUtilities.invokeLater(() -> {
            output.append(text);
            output.setCaretPosition(output.getDocument().getLength());
        });
    }

    // Copies every byte to the original stream and the log file, and shows whole lines in the console window.
    private static final class GuiOutputStream extends OutputStream {
        private final GuiConsole console;
        private final PrintStream original;
        private final OutputStream logFile;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        private GuiOutputStream(GuiConsole console, PrintStream original, OutputStream logFile) {
            this.console = console;
            this.original = original;
            this.logFile = logFile;
        }

        @Override
        public synchronized void write(int value) throws IOException {
            original.write(value);
            logFile.write(value);
            line.write(value);
            if (value == '\n') {
                // Bytes are decoded only once a whole line is buffered, so a multi-byte UTF-8
                // character is never split across two appends.
                console.append(line.toString(StandardCharsets.UTF_8));
                line.reset();
            }
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            // Standard output and error share the log file, so each whole write holds it and
            // their lines never mix.
            synchronized (logFile) {
                super.write(bytes, offset, length);
            }
        }

        @Override
        public synchronized void flush() throws IOException {
            original.flush();
            logFile.flush();
            // Pushes a partial line, such as a prompt printed without a newline, to the window
            // instead of holding it until the next newline.
            if (line.size() > 0) {
                console.append(line.toString(StandardCharsets.UTF_8));
                line.reset();
            }
        }
    }
}
