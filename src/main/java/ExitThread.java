/**
 * Uploads the canvas's data on this thread, then sets game state 33.
 */
final class ExitThread extends Thread {

	private MiningCanvas canvas;

	ExitThread(MiningCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {

		canvas.uploadData();
		MiningCanvas.setState((byte) 33);
	}

}
