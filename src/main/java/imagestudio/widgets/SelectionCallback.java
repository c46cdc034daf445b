package imagestudio.widgets;

/** Told of the entry chosen from a list (such as a button's history of files). */
public interface SelectionCallback<T> {

	void onSelected(Object selected);
}
