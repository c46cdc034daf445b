package imagestudio;

/** What a drag on a screen image does to the selection rectangle. */
public enum SelectionMode {
	/** A new rectangle is drawn. */
	SELECT,
	/** The rectangle is moved. */
	MOVE,
	/** The rectangle is resized from one of its edges. */
	RESIZE
}
