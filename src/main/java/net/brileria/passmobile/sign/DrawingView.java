package net.brileria.passmobile.sign;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;

import net.brileria.passmobile.net.MSxChannel;

/**
 * The signature pad of SignActivity: draws the finger's strokes in black on white, and saves
 * them as a JPEG.
 */
public class DrawingView extends View {

	private Path drawPath = new Path();
	private Paint drawPaint = new Paint();

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.WHITE);
		drawPaint.setColor(Color.BLACK);
		drawPaint.setAntiAlias(true);
		drawPaint.setStrokeWidth(6);
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setStrokeJoin(Paint.Join.ROUND);
		drawPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public int getPaintAlpha() {
		return drawPaint.getAlpha();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(drawPath, drawPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				drawPath.moveTo(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				drawPath.lineTo(x, y);
				break;
			default:
				return false;
		}
		invalidate();
		return true;
	}

	/**
	 * Writes the strokes as a JPEG named file into the signed-documents folder (sincronizza) or
	 * the Sprix temp folder, and returns the path that MSxChannel gives for it.
	 */
	public String save(String file, boolean sincronizza) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		return MSxChannel.getInstance().writeSignDocumentiFirmaDir(bitmap, file, sincronizza);
	}
}
