package imagestudio.scriptbuilder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A scenario: the steps of a script, kept as a JSON file (command, active flag and the
 * arguments by parameter name).
 */
public class ScenarioFile {
	public static final String EXTENSION = ".scenario";

	public ArrayList<ScriptStep> steps = new ArrayList<>();
	public boolean modified = false;
	public File file;

	private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

	private static final class StoredStep {
		String method;
		boolean active = true;
		List<ScriptArgument> arguments = new ArrayList<>();
	}

	public void load(File file) throws IOException {
		StoredStep[] stored;
		try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			stored = gson.fromJson(in, StoredStep[].class);
		}
		ArrayList<ScriptStep> loaded = new ArrayList<>();
		if (stored != null) {
			for (StoredStep s : stored) {
				ScriptStep command = CommandCatalog.getInstance().findStep(s.method);
				ScriptStep step = command != null ? new ScriptStep(command) : new ScriptStep(s.method);
				step.setActive(s.active);
				if (s.arguments != null) {
					step.arguments.addAll(s.arguments);
				}
				loaded.add(step);
			}
		}
		this.steps = loaded;
		this.file = file;
		this.modified = false;
	}

	/**
	 * Writes the steps back to the file they came from; failures are thrown unchecked.
	 */
	public void save() {
		if (file == null) {
			throw new IllegalStateException("The scenario has no file");
		}
		List<StoredStep> stored = new ArrayList<>();
		for (ScriptStep step : steps) {
			StoredStep s = new StoredStep();
			s.method = step.method;
			s.active = step.isActive();
			s.arguments = step.arguments;
			stored.add(s);
		}
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			gson.toJson(stored, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		modified = false;
	}
}
