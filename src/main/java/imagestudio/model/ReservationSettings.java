package imagestudio.model;

/** How long a cloud device is reserved for when no time is asked for. */
public final class ReservationSettings {

	/** The reservation time in hours; the cloud server's default replaces it once it is known. */
	public static volatile int reservationHours = 1;

	private ReservationSettings() {
	}

	public static void setDefaultReservationTimeInHours(int hours) {
		if (hours > 0) {
			reservationHours = hours;
		}
	}
}
