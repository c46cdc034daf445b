package imagestudio.widgets;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;

/**
 * A drop-down button whose menu lists the entries last used (files or names), the newest first.
 * The list is kept in the history file, one entry a line; choosing an entry tells the selection
 * callback.
 */
public class RecentFilesButton<T> extends DropDownButton {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(RecentFilesButton.class);

	/** The entries of a history, the newest first. */
	public static final class FileSource<T> {
		private final List<T> files = new ArrayList<>();

		public List<T> getFiles() {
			return files;
		}
	}

	private final int maxEntries;
	private final Class<T> type;
	private final FileSource<T> source = new FileSource<>();
	private File historyFile;
	private SelectionCallback<T> callback;

	public RecentFilesButton(Icon icon, int maxEntries, Class<T> type) {
		super(icon);
		this.maxEntries = maxEntries;
		this.type = type;
	}

	public void setSelectionCallback(SelectionCallback<T> callback) {
		this.callback = callback;
	}

	public FileSource<T> getFileSource() {
		return source;
	}

	/** Reads the history from the file (an entry a line); a missing file gives an empty history. */
	public void setHistoryFile(File historyFile) {
		this.historyFile = historyFile;
		source.files.clear();
		if (!historyFile.isFile()) {
			return;
		}
		try {
			for (String line : Files.readAllLines(historyFile.toPath(), StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty() && source.files.size() < maxEntries) {
					source.files.add(fromText(line.trim()));
				}
			}
		} catch (IOException e) {
			log.warn("Could not read the history " + historyFile, e);
		}
	}

	/** Puts the entry first in the history (once), keeps the newest maxEntries and saves the file. */
	public void addToList(T entry) {
		source.files.remove(entry);
		source.files.add(0, entry);
		while (source.files.size() > maxEntries) {
			source.files.remove(source.files.size() - 1);
		}
		save();
	}

	private void save() {
		if (historyFile == null) {
			return;
		}
		List<String> lines = new ArrayList<>();
		for (T entry : source.files) {
			lines.add(entry instanceof File ? ((File) entry).getAbsolutePath() : String.valueOf(entry));
		}
		try {
			File dir = historyFile.getAbsoluteFile().getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			Files.write(historyFile.toPath(), lines, StandardCharsets.UTF_8);
		} catch (IOException e) {
			log.warn("Could not write the history " + historyFile, e);
		}
	}

	private T fromText(String text) {
		return type.cast(File.class.equals(type) ? new File(text) : text);
	}

	@Override
	protected void fillMenu(JPopupMenu menu) {
		for (T entry : source.files) {
			JMenuItem item = new JMenuItem(entry instanceof File ? ((File) entry).getName() : String.valueOf(entry));
			item.setToolTipText(String.valueOf(entry));
			item.addActionListener(e -> {
				if (callback != null) {
					callback.onSelected(entry);
				}
			});
			menu.add(item);
		}
	}
}
