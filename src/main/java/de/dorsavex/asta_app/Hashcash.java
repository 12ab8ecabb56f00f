package de.dorsavex.asta_app;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Generator für (leicht abgeänderte) Hashcash-Stempel.
 * {@link #generate(String,int)} führt die Arbeit durch; bei Erfolg liefert {@link #toString()} den
 * Stempel.
 */
final class Hashcash {
	/**
	 * Berechnet einen Hashcash-Stempel für {@code resource} mit mindestens {@code bits} führenden
	 * Null-Bits im SHA-1-Hash.
	 * @param resource Ressource. Darf kein ":" enthalten.
	 * @param bits Mindestzahl der führenden Null-Bits.
	 * @return Key, oder null, falls 1<<30 Versuche keinen Erfolg hatten.
	 */
	static Hashcash generate(String resource, int bits) {
		// The header is built once, so every worker searches with the same timestamp and random
		// part.
		byte[] header = buildHeader(resource, bits);
		Log.d("HashCash", "starting generation");
		byte[] result = null;

		int cores = Runtime.getRuntime().availableProcessors();
		if (cores >= 2) {
			ExecutorService executor = Executors.newFixedThreadPool(cores);
			ExecutorCompletionService<byte[]> solutions = new ExecutorCompletionService<>(executor);
			int taskCount = cores;
			// Splits the 2^30 counter space evenly. Example with 4 cores: 0x10000000 per task;
			// task 1 gets start 0x10000000 and the exclusive end 0x20000000.
			int suchbereich = 0x40000000 / taskCount;
			for (int task = 0; task < taskCount; ++task) {
				HashWorker suchknecht = new HashWorker(header, bits, task * suchbereich, (task + 1) * suchbereich);
				solutions.submit(suchknecht);
			}

			// Das erste gefundene Ergebnis gewinnt
			for (int task = 0; task < taskCount; ++task) {
				try {
					// take() blocks until the next worker finishes. A null result means that range
					// had no hit, so the loop keeps waiting. Failed tasks are skipped.
					if ((result = solutions.take().get()) != null)
						break;
				} catch (ExecutionException | InterruptedException ignored) { /* egal */ }
			}
			// Interrupts the remaining workers. They check the flag every 128 attempts and then
			// return null.
			executor.shutdownNow();
		} else {
			// Nur ein Kern -> Brute force im gleichen Thread
			HashWorker exhaustion = new HashWorker(header, bits, 0, 0x40000000);
			result = exhaustion.call();
		}

		if (result != null) {
			Log.d("HashCash", "success");
			return new Hashcash(header, result);
		} else {
			Log.w("HashCash", "failure");
			return null;
		}
	}

	private static byte[] buildHeader(String resource, int bits) {
		// Aktuelle Zeit
		Locale neutral = Locale.ROOT;
		Calendar time = Calendar.getInstance(neutral);
		Date now = time.getTime();
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss", neutral);
		// UTC keeps the timestamp independent of the device's time zone.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		String timestamp = formatter.format(now);

		// Zufall
		byte[] randomBytes = new byte[9];
		// 9 random bytes give exactly 12 Base64 characters, with no padding or line break. The
		// header is colon-separated, which is why the resource must not contain ":".
		new SecureRandom().nextBytes(randomBytes);

		// Header bauen
		return (
			"1:" + String.valueOf(bits) + ":" + timestamp + ":" + resource + "::" +
			Base64.encodeToString(randomBytes, Base64.NO_WRAP) + ":"
		).getBytes();
	}

	@Override public String toString() {
		// The header is followed directly by the 8 counter characters.
		return new String(header) + new String(result);
	}

	private Hashcash(byte[] header, byte[] result) {
		this.header = header;
		this.result = result;
	}

	/**
	 * Durchsucht einen Zählerbereich nach einem passenden Stempel. Zur Verwendung innerhalb von
	 * {@link #generate(String,int)}.
	 */
	private static class HashWorker implements Callable<byte[]> {
		/**
		 * @param data Header-Bytes des zu hashenden Texts.
		 * @param bits Anzahl notwendiger führender Null-Bits.
		 * @param start Kleinster Counter für Suche.
		 * @param end Obergrenze (exklusiv) für den Counter.
		 */
		HashWorker(byte[] data, final int bits, final int start, final int end) {
			this.data = data;
			this.bits = bits;
			this.start = start;
			this.end = end;
		}

		/**
		 * @return Der gefundene Zähler als Hex-Bytes, oder null.
		 */
		@Override public byte[] call() {
			Thread me = Thread.currentThread();
			try {
				MessageDigest sha1;
				try {
					// Each worker gets its own MessageDigest, because one instance cannot be
					// shared between threads.
					sha1 = MessageDigest.getInstance("SHA-1");
				} catch (NoSuchAlgorithmException e) {
					Log.e("HashcashAsync", "SHA-1 nicht vorhanden!?");
					return null;
				}

				byte[] counter = new byte[8];
				byte[] digest = new byte[20];
				for (int i = start; i < end; ++i) {
					// The counter is written least significant nibble first. Example: i = 0x1A
					// gives "A1000000".
					counter[0] = hex[i       & 0x0F];
					counter[1] = hex[i >> 4  & 0x0F];
					counter[2] = hex[i >> 8  & 0x0F];
					counter[3] = hex[i >> 12 & 0x0F];
					counter[4] = hex[i >> 16 & 0x0F];
					counter[5] = hex[i >> 20 & 0x0F];
					counter[6] = hex[i >> 24 & 0x0F];
					counter[7] = hex[i >> 28 & 0x0F];

					sha1.update(data);
					sha1.update(counter);
					sha1.digest(digest, 0, digest.length);

					// Genügend Null-Bits?
					boolean ok = true;
					for (int by = 0; ok && by < 20; ++by) {
						// Per byte, how many leading bits must be zero. Example with bits = 20:
						// bytes 0 and 1 use mask 0xFF, byte 2 uses 0xF0, and checking stops at
						// byte 3.
						int zerobits = bits - 8*by;
						if (zerobits > 8) zerobits = 8; // Keine negativen Shifts bitte :)
						else if (zerobits <= 0) break;
						byte mask = (byte) (~((1 << (8 - zerobits)) - 1));
						if (( digest[by] & mask ) != 0)
							ok = false;
					}
					if (ok) return counter;
					sha1.reset();

					// InterruptedException gibt es nicht, deswegen zumindest alle 128 Versuche prüfen
					if ((i & 0x7f) == 0 && me.isInterrupted())
						return null;
				}
			} catch (Exception e) {
				Log.e("Hashcash/Worker", "Exception while running", e);
			}

			return null;
		}

		private final int bits;
		private byte[] data;
		private final int start;
		private final int end;
	}

	/** Hex-Ziffern für den Zähler */
	private static final byte[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	private byte[] header; // Ohne Zähler
	private byte[] result; // Gefundener Zähler
}
