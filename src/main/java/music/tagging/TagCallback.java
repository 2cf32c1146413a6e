package music.tagging;

/**
 * Callback for the result of a tag operation.
 */
public interface TagCallback {

	/**
	 * Reports that the operation on the file finished without error.
	 */
	public void onSuccess();
	public void onFailure();
}
