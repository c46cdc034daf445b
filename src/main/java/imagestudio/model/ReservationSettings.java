package imagestudio.model;

/** How long a cloud device is reserved for when no time is asked for. */
public final class ReservationSettings {

	/** The reservation time in hours; the cloud server's default replaces it once it is known. */
	public static volatile int reservationHours = 1;

	private ReservationSettings() {
	}

	/** The default given in minutes; it is kept in whole hours, rounded up. */
	public static void setDefaultReservationTime(int minutes) {
		if (minutes > 0) {
			setDefaultReservationTimeInHours((minutes + 59) / 60);
		}
	}

	public static void setDefaultReservationTimeInHours(int hours) {
		if (hours > 0) {
			reservationHours = hours;
		}
	}
}
