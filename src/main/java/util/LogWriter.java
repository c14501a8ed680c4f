/*
 * A Writer that sends text to the Android debug log one line at a time. Characters collect in a
 * buffer, each newline logs and clears it, and flush or close logs any partial line.
 */
package util;

import android.util.Log;

import java.io.Writer;

public class LogWriter extends Writer
{
	private final String tag;
	private StringBuilder buffer = new StringBuilder(128);

	public LogWriter(String tag)
	{
		this.tag = tag;
	}

	private void flushBuffer()
	{
		if (buffer.length() > 0) {
			Log.d(tag, buffer.toString());
			buffer.delete(0, buffer.length());
		}
	}

	@Override
	public void close()
	{
		flushBuffer();
	}

	@Override
	public void flush()
	{
		flushBuffer();
	}

	@Override
	public void write(char[] buf, int offset, int count)
	{
		for (int i = 0; i < count; i++) {
			char c = buf[offset + i];
			if (c == '\n') {
				// The newline itself is never logged, and a newline on an empty buffer logs
				// nothing.
				flushBuffer();
			} else {
				buffer.append(c);
			}
		}
	}
}
