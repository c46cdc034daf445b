package imagestudio.model;

import com.torlelin.image.ImageDomain;
import com.torlelin.image.ImageObject;

/**
 * Keeps extracted objects in the zones (domains) of the open project.
 */
public final class ObjectRepository {
	private static final ObjectRepository instance = new ObjectRepository();

	private ObjectRepository() {
	}

	public static ObjectRepository getInstance() {
		return instance;
	}

	/**
	 * Adds the object to the named zone of the project, unless it holds it already, and marks the
	 * zone changed (it is written when the project saves it). Throws when the project has no zone
	 * of that name.
	 */
	public void saveObject(String domainName, ImageObject object) {
		ImageDomain domain = DomainRepository.getInstance().getDomain(domainName);
		if (domain == null) {
			throw new IllegalArgumentException("No zone named " + domainName);
		}
		add(domain, object);
	}

	/**
	 * Adds the object to the zone open in the studio, as saveObject does; throws when none is open.
	 */
	public void add(ImageObject object) {
		ImageDomain domain = AppSettings.getInstance().currentDomain;
		if (domain == null) {
			throw new IllegalStateException("No zone is open");
		}
		add(domain, object);
	}

	private static void add(ImageDomain domain, ImageObject object) {
		synchronized (domain) {
			if (domain.indexOfChild(object) < 0) {
				domain.getChildren().add(object);
			}
		}
		domain.setChanged(true);
	}
}
