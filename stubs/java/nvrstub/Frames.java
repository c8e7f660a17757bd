// Part of the stand-in for the NVR server (see NvrStub), not the real product.
package nvrstub;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** Draws the JPEG frames and makes the mu-law audio. */
final class Frames {
	private Frames() {
	}

	/**
	 * A scene seen through the camera (a horizon that follows the tilt, posts every 30 degrees of
	 * pan spread by the zoom) under the camera name and the given text lines.
	 */
	static byte[] jpeg(String title, String[] lines, double[] ptz, int w, int h, int quality) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		int horizon = (int) (h / 2.0 - ptz[1] / 90.0 * h / 2.0);
		g.setColor(new Color(0x35, 0x4b, 0x6e));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(0x3a, 0x5a, 0x30));
		g.fillRect(0, horizon, w, h);
		double pixelsPerDegree = w / 90.0 * (1 + ptz[2] / 25.0);
		g.setColor(new Color(0xd8, 0xd0, 0xb0));
		for (int a = -180; a <= 180; a += 30) {
			int x = (int) (w / 2.0 + (a - ptz[0]) * pixelsPerDegree);
			g.fillRect(x - 1, horizon - h / 5, 3, h / 5);
		}
		int size = Math.max(8, Math.min(w / 30, h / 16));
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
		g.setColor(new Color(0, 0, 0, 150));
		g.fillRect(0, 0, w, size * (lines.length + 1) + size / 2);
		g.setColor(Color.WHITE);
		g.drawString(title, 4, size);
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], 4, size * (i + 2));
		g.dispose();

		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(Math.max(0.05f, Math.min(1f, quality / 100f)));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(img, null, null), param);
		}
		finally {
			writer.dispose();
		}
		return bytes.toByteArray();
	}

	/** count mu-law samples at 8000 Hz of a tone of hz, starting at time t in seconds. */
	static byte[] tone(double t, int hz, int count) {
		byte[] out = new byte[count];
		for (int i = 0; i < count; i++)
			out[i] = muLaw((int) (6000 * Math.sin(2 * Math.PI * hz * (t + i / 8000.0))));
		return out;
	}

	/** G.711 mu-law encoding of a 16-bit sample. */
	private static byte muLaw(int pcm) {
		int sign = pcm < 0 ? 0x80 : 0;
		pcm = Math.min(Math.abs(pcm), 32635) + 0x84;
		int exponent = 7;
		for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1)
			exponent--;
		return (byte) ~(sign | exponent << 4 | (pcm >> (exponent + 3)) & 0x0f);
	}
}
