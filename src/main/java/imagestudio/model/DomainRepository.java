package imagestudio.model;

import com.torlelin.image.ImageDomain;
import com.torlelin.image.ImageObject;
import com.torlelin.image.ZoneProvider;
import com.torlelin.imagestudio.model.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The zones (domains) of a project: every domain file in the project directory, each loaded once.
 * The current zone is the one the project last had open. The studio's model (getInstance) is the
 * one of the project open in AppSettings, loaded on first use or set by load.
 */
public class DomainRepository implements ZoneProvider {

	private static DomainRepository instance;

	private final Project project;
	private final ArrayList<ImageDomain> domains = new ArrayList<ImageDomain>();

	private DomainRepository(Project project) {
		this.project = project;
	}

	public static synchronized DomainRepository getInstance() {
		if (instance == null && AppSettings.getInstance().getProject() != null) {
			load(AppSettings.getInstance().getProject(), true);
		}
		return instance;
	}

	/**
	 * Loads the domain files of the project directory in name order (none without a project, as
	 * for an agent client that has not set one); current makes the model the studio's.
	 */
	public static DomainRepository load(Project project, boolean current) {
		DomainRepository model = new DomainRepository(project);
		HashMap<File, ImageDomain> loaded = new HashMap<File, ImageDomain>();
		File[] files = project == null ? null : project.getProjectDir().listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.getName().toLowerCase().endsWith(".xml") && ImageDomain.isDomainFile(file)) {
					model.domains.add(ImageDomain.load(file, null, loaded));
				}
			}
		}
		if (current) {
			synchronized (DomainRepository.class) {
				instance = model;
			}
		}
		return model;
	}

	public ArrayList<ImageDomain> getDomains() {
		return domains;
	}

	public ImageDomain getDomain(String name) {
		for (ImageDomain domain : domains) {
			if (domain.getName() != null && domain.getName().equals(name)) {
				return domain;
			}
		}
		return null;
	}

	@Override
	public ImageDomain getZoneFor(ImageObject io) {
		for (ImageDomain domain : domains) {
			if (domain.indexOfObject(io) >= 0) {
				return domain;
			}
		}
		return null;
	}

	@Override
	public String[] getZoneNames() {
		String[] names = new String[domains.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = domains.get(i).getName();
		}
		return names;
	}

	@Override
	public ImageDomain getZone(String name) {
		return getDomain(name);
	}

	@Override
	public List<ImageDomain> getZones() {
		return domains;
	}

	@Override
	public ImageDomain getCurrentZone() {
		return getDomain(project.getLastZone());
	}
}
