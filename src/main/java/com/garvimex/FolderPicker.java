/*
 * Shows a folders-only chooser on the Swing event thread and passes the chosen folder, or null on
 * cancel, to the callback.
 */
package com.garvimex;

import java.nio.file.Path;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

final class FolderPicker {
    private FolderPicker() {
    }

    static void chooseDirectory(Consumer<Path> resultConsumer) {
        // Returns at once; the callback runs later on the event thread.
        SwingUtilities.invokeLater(() -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Choose Music Folder");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setAcceptAllFileFilterUsed(false);

            int result = chooser.showOpenDialog(null);
            if (result == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
                resultConsumer.accept(chooser.getSelectedFile().toPath());
            } else {
                resultConsumer.accept(null);
            }
        });
    }
}
