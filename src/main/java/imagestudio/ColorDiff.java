package imagestudio;

/** What a colour comparison leaves for its caller: the summed channel difference and the dark part. */
public class ColorDiff {
	/** The sum of the red, green and blue differences. */
	public int total;
	/** The difference counted against the dark threshold. */
	public int dk;
}
