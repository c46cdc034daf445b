package imagestudio.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The captured screens of the session, by the name of their originator file.
 */
public final class ProjectModelRepository {
	private static final ProjectModelRepository instance = new ProjectModelRepository();

	private final Map<String, ProjectModel> models = new LinkedHashMap<>();

	private ProjectModelRepository() {
	}

	public static ProjectModelRepository getInstance() {
		return instance;
	}

	public synchronized void add(ProjectModel model) {
		models.put(model.originator.getName(), model);
	}

	/**
	 * The model whose originator has that name, or null.
	 */
	public synchronized ProjectModel find(String name) {
		return models.get(name);
	}
}
