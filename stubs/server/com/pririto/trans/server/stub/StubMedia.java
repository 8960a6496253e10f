/*
 * Media work of the backend stand-in (StubServer): the speech it serves is a WAV tone whose length
 * follows the text, and OCR is handed on to Debian's tesseract.
 */
package com.pririto.trans.server.stub;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class StubMedia {

    private static final int RATE = 16000;
    private static final long OCR_TIMEOUT_SECONDS = 60;
    private static List<String> installedLanguages;

    private StubMedia() {
    }

    /** 16 kHz mono PCM16 sine tone, 120 ms per character, 200 ms to 10 s. */
    static byte[] wav(String text, String lan) {
        int ms = Math.max(200, Math.min(10000, text.codePointCount(0, text.length()) * 120));
        int n = RATE * ms / 1000;
        // Only the pitch follows lan: 440 Hz for en, 523.25 Hz for anything else; the text itself
        // is never spoken, unlike a speech service.
        double hz = "en".equals(lan) ? 440 : 523.25;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
        int fade = RATE / 100;
        for (int i = 0; i < n; i++) {
            double gain = Math.min(1.0, Math.min(i, n - 1 - i) / (double) fade);
            b.putShort((short) (0.3 * Short.MAX_VALUE * gain * Math.sin(2 * Math.PI * hz * i / RATE)));
        }
        return b.array();
    }

    /** The text lines tesseract reads from the image; empty when it reads none or fails. */
    static List<String> ocr(byte[] image, String languageType) throws IOException, InterruptedException {
        File in = File.createTempFile("stub-ocr", ".jpg");
        File out = File.createTempFile("stub-ocr", ".txt");
        try {
            Files.write(in.toPath(), image);
            ProcessBuilder pb = new ProcessBuilder("tesseract", in.getPath(), "stdout", "-l", tesseractLanguage(languageType))
                    .redirectOutput(out)
                    .redirectError(ProcessBuilder.Redirect.DISCARD);
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            Process p = pb.start();
            if (!p.waitFor(OCR_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return new ArrayList<>();
            }
            List<String> lines = new ArrayList<>();
            for (String line : Files.readAllLines(out.toPath(), StandardCharsets.UTF_8)) {
                // tesseract spaces out Chinese characters; a space between two of them is dropped
                line = line.replaceAll("(?<=\\p{IsHan})\\s+(?=\\p{IsHan})", "").trim();
                if (!line.isEmpty()) lines.add(line);
            }
            return lines;
        } finally {
            in.delete();
            out.delete();
        }
    }

    /** CHN_ENG → chi_sim+eng, JAP → jpn, KOR → kor, each when installed; else eng. */
    private static String tesseractLanguage(String languageType) {
        String lang = "CHN_ENG".equals(languageType) ? "chi_sim"
                : "JAP".equals(languageType) ? "jpn"
                : "KOR".equals(languageType) ? "kor" : "eng";
        if (!installed().contains(lang)) return "eng";
        return "chi_sim".equals(lang) ? "chi_sim+eng" : lang;
    }

    private static synchronized List<String> installed() {
        if (installedLanguages == null) {
            try {
                Process p = new ProcessBuilder("tesseract", "--list-langs").redirectErrorStream(true).start();
                String listing = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                p.waitFor(10, TimeUnit.SECONDS);
                installedLanguages = Arrays.asList(listing.trim().split("\\s+"));
            } catch (IOException e) {
                return List.of();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return List.of();
            }
        }
        return installedLanguages;
    }
}
