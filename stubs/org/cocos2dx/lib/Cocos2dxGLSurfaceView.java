package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Cocos2d-x GL view: nothing is drawn, and queued events run in order on one
 * thread that stands in for the render thread. As GLSurfaceView's, that thread ends when the view
 * leaves its window, and what is queued after that never runs.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	private final ExecutorService renderThread = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "GLThread");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Only calls super, so no renderer or GL setup happens, unlike the engine's view.
	 */
	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	@Override
	public void queueEvent(Runnable r) {
		if (!renderThread.isShutdown()) {
			renderThread.execute(r);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		renderThread.shutdown();
	}
}
