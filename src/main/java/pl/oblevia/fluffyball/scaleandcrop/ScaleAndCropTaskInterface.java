/*
 * Callbacks the host context implements to hear the task's progress and outcome.
 */
package pl.oblevia.fluffyball.scaleandcrop;

public interface ScaleAndCropTaskInterface {
	void scaleAndCropFinished(Boolean result);

	void scaleAndCropError(String error);

	void scaleAndCropProgress(Integer percent);
}
