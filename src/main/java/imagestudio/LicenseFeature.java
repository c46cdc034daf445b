package imagestudio;

/**
 * The features a licence can hold. The names are read from licences (valueOf) and written as
 * licence values (name()), so they stay as they are.
 */
public enum LicenseFeature {
	ANDROID,
	IOS,
	BLACKBERRY,
	WINDOWS_PHONE,
	CLOUD,
	QTP,
	MANUAL_REPORT,
	MULTIPLIER,
	MULTIPLIER_ADDON,
	A,
	B,
	C,
	D,
	c,
	d,
	e,
	g,
	h,
	i,
	j,
	o,
	p,
	q,
	r,
	s,
	t,
	w,
	x,
	y,
	z;

	/** The id of the dongle (HASP) feature that holds this licence feature: its place in this list. */
	public final long haspFeature = ordinal();
}
