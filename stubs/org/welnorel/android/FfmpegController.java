// Stand-in for the ffmpeg wrapper (org.welnorel.android.FfmpegController, a fork of the Guardian Project's FfmpegController): builds ffmpeg command lines and runs the system's ffmpeg/ffprobe through ProcessBuilder.
package org.welnorel.android;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Every call is synchronous: it runs one ffmpeg process, hands each output line to
 * {@link ShellUtils.ShellCallback#shellOut(String)} and the exit code to {@link ShellUtils.ShellCallback#processComplete(int)}. A failed
 * run is reported through that exit code only; the output file is then missing and, for encodes,
 * the output's duration stays unset. The running process sits in {@link #runningProcess} so that it can be destroyed.
 */
public class FfmpegController {
    private static final String TAG = "FFMPEG";

    /** The running ffmpeg process, or null between runs. */
    public Process runningProcess;

    /** Folder of the numbered frames (image-%09d.jpg) and of the extracted frames. */
    private final File workDir;

    public FfmpegController(Context context, File workDir) {
        this.workDir = workDir;
    }

    /** Probes in.path: fills in width and height (size of the first video stream), hasAudio, videoFps and duration (seconds). */
    public void getInfo(MediaDesc in) throws IOException, InterruptedException {
        Info info = probe(in.path);
        in.width = info.width;
        in.height = info.height;
        in.hasAudio = info.hasAudio;
        in.videoFps = info.fps;
        in.duration = info.duration;
    }

    /**
     * Extracts frames of in.path at fps ("2", "1/2"; a unit after the number is dropped) into
     * outDir (null: the work folder) as prefix + a six-digit count + ".jpg", fitted into in.width x in.height
     * with the aspect kept. in.duration, when set, limits the part read in seconds.
     */
    public void extractFrames(MediaDesc in, String fps, ShellUtils.ShellCallback sc, String prefix, File outDir) throws IOException, InterruptedException {
        File dir = outDir != null ? outDir : workDir;
        String rate = fps.replaceAll("[^0-9./]", "");
        List<String> cmd = ffmpeg();
        cmd.addAll(Arrays.asList("-i", in.path));
        if (in.duration != null) {
            cmd.addAll(Arrays.asList("-t", in.duration));
        }
        String filter = "fps=" + rate;
        if (in.width > 0 && in.height > 0) {
            filter += ",scale=" + in.width + ":" + in.height + ":force_original_aspect_ratio=decrease";
        }
        cmd.addAll(Arrays.asList("-vf", filter, "-q:v", "2",
                new File(dir, prefix.replace("%", "%%") + "%06d.jpg").getAbsolutePath()));
        run(cmd, sc);
    }

    /**
     * Encodes the work folder's image-%09d.jpg frames, from startNumber (null: 1), at fps into
     * out.path: an H.264 MP4 (codec out.videoCodec) or, with gif, a GIF with its own palette. The frames are
     * fitted and padded into out.width x out.height; a watermark, when given, goes bottom right. Sets out.duration.
     * The code passes null for the two unused arguments.
     */
    public void encodeFrames(boolean gif, Object unused1, Object unused2, MediaDesc out, String fps, ShellUtils.ShellCallback sc, String startNumber, File watermark) throws IOException, InterruptedException {
        List<String> cmd = ffmpeg();
        cmd.addAll(Arrays.asList("-framerate", fps, "-start_number", startNumber != null ? startNumber : "1",
                "-i", new File(workDir, "image-%09d.jpg").getAbsolutePath()));
        if (watermark != null) {
            cmd.addAll(Arrays.asList("-i", watermark.getAbsolutePath()));
        }
        String graph = "[0:v]" + fit(out.width, out.height) + "[s]";
        if (watermark != null) {
            graph += ";[s][1:v]overlay=W-w-10:H-h-10[w]";
        } else {
            graph += ";[s]null[w]";
        }
        if (gif) {
            graph += ";[w]split[g1][g2];[g1]palettegen[p];[g2][p]paletteuse[v]";
            cmd.addAll(Arrays.asList("-filter_complex", graph, "-map", "[v]"));
        } else {
            graph += ";[w]format=yuv420p[v]";
            cmd.addAll(Arrays.asList("-filter_complex", graph, "-map", "[v]",
                    "-c:v", out.videoCodec != null ? out.videoCodec : "libx264", "-movflags", "+faststart"));
        }
        cmd.add(out.path);
        run(cmd, sc);
        setDuration(out);
    }

    /** Copies the video of in.path into out.path and adds a silent AAC track of the same length. Sets out.hasAudio and out.duration. */
    public void addSilentAudio(MediaDesc in, MediaDesc out, ShellUtils.ShellCallback sc) throws IOException, InterruptedException {
        List<String> cmd = ffmpeg();
        cmd.addAll(Arrays.asList("-i", in.path, "-f", "lavfi", "-i", "anullsrc=channel_layout=stereo:sample_rate=44100",
                "-map", "0:v:0", "-map", "1:a:0", "-c:v", "copy", "-c:a", "aac", "-b:a", "128k", "-shortest", out.path));
        run(cmd, sc);
        out.hasAudio = true;
        setDuration(out);
    }

    /**
     * Re-encodes the clip in.path into out.path: trimmed to out.startTime (start) and out.duration (length) or out.endTime
     * (end), played at speed ("2x", "0.5x"...; null or "1x" keeps it), fitted and padded into
     * out.width x out.height, with the caption in white with a shadow at the bottom left (font ttf, size px)
     * and the watermark bottom right. Sets out.hasAudio (the clip has audio) and out.duration (seconds written).
     */
    public void encodeClip(MediaDesc in, MediaDesc out, ShellUtils.ShellCallback sc, String speed, File watermark, String caption, File ttf, float px) throws IOException, InterruptedException {
        boolean hasAudio = probe(in.path).hasAudio;
        double factor = 1;
        if (speed != null) {
            factor = Double.parseDouble(speed.replace("x", "").trim());
        }

        List<String> cmd = ffmpeg();
        if (out.startTime != null) {
            cmd.addAll(Arrays.asList("-ss", out.startTime));
        }
        if (out.duration != null) {
            cmd.addAll(Arrays.asList("-t", out.duration));
        } else if (out.endTime != null) {
            cmd.addAll(Arrays.asList("-to", out.endTime));
        }
        cmd.addAll(Arrays.asList("-i", in.path));
        if (watermark != null) {
            cmd.addAll(Arrays.asList("-i", watermark.getAbsolutePath()));
        }

        // A steady 25 fps after the speed change keeps the length exact (the input rate would
        // duplicate or drop frames at the ends).
        String graph = "[0:v]setpts=PTS/" + factor + ",fps=25," + fit(out.width, out.height);
        File captionFile = null;
        if (caption != null && caption.length() > 0) {
            captionFile = new File(workDir, "caption-" + System.nanoTime() + ".txt");
            Writer w = new OutputStreamWriter(new FileOutputStream(captionFile), "UTF-8");
            try {
                w.write(caption);
            } finally {
                w.close();
            }
            graph += ",drawtext=" + (ttf != null ? "fontfile=" + escape(ttf.getAbsolutePath()) + ":" : "")
                    + "textfile=" + escape(captionFile.getAbsolutePath()) + ":expansion=none"
                    + ":fontcolor=white:fontsize=" + Math.round(px)
                    + ":shadowcolor=black:shadowx=2:shadowy=1:x=10:y=h-th-10";
        }
        graph += "[s]";
        if (watermark != null) {
            graph += ";[s][1:v]overlay=W-w-10:H-h-10[w]";
        } else {
            graph += ";[s]null[w]";
        }
        graph += ";[w]format=yuv420p[v]";
        if (hasAudio) {
            graph += ";[0:a]" + atempo(factor) + "[a]";
        }
        cmd.addAll(Arrays.asList("-filter_complex", graph, "-map", "[v]"));
        if (hasAudio) {
            cmd.addAll(Arrays.asList("-map", "[a]", "-c:a", "aac", "-b:a", "128k"));
        }
        cmd.addAll(Arrays.asList("-c:v", out.videoCodec != null ? out.videoCodec : "libx264", "-movflags", "+faststart", out.path));
        try {
            run(cmd, sc);
        } finally {
            if (captionFile != null) {
                captionFile.delete();
            }
        }
        out.hasAudio = hasAudio;
        out.duration = null;
        setDuration(out);
    }

    /**
     * Joins the files of a concat list ("file '<path>'" lines) into out.path, fitted into out.width x
     * out.height. The inputs differ in size, codec settings and audio, so they are re-encoded at 25 fps.
     */
    public void concatFitted(MediaDesc out, String list, ShellUtils.ShellCallback sc) throws IOException, InterruptedException {
        concat(out, list, sc);
    }

    /**
     * Joins the files of a concat list into out.path at the first file's size. Only some inputs
     * carry audio, so the joint is re-encoded with silence where a part has none (25 fps).
     */
    public void concatWithSilence(MediaDesc out, String list, ShellUtils.ShellCallback sc) throws IOException, InterruptedException {
        concat(out, list, sc);
    }

    /** Mixes the audio of in1 (at volume v1) and in2 (at volume v2) into out.path, limited to out.duration seconds. */
    public void mixAudio(MediaDesc in1, String v1, MediaDesc in2, String v2, MediaDesc out, ShellUtils.ShellCallback sc) throws IOException, InterruptedException {
        List<String> cmd = ffmpeg();
        cmd.addAll(Arrays.asList("-i", in1.path, "-i", in2.path, "-filter_complex",
                "[0:a]volume=" + v1 + "[a0];[1:a]volume=" + v2 + "[a1];[a0][a1]amix=inputs=2:duration=longest:normalize=0[a]",
                "-map", "[a]"));
        if (out.duration != null) {
            cmd.addAll(Arrays.asList("-t", out.duration));
        }
        cmd.addAll(Arrays.asList("-c:a", "aac", "-b:a", "128k", out.path));
        run(cmd, sc);
    }

    /**
     * Writes the audio of in.path to out.path with its volume set to level between each (start, end)
     * pair of fades (seconds), limited to out.duration seconds.
     */
    public void fadeAudio(MediaDesc in, MediaDesc out, ArrayList<Integer> fades, String level, ShellUtils.ShellCallback sc) throws IOException, InterruptedException {
        String filter = "anull";
        if (fades.size() >= 2) {
            StringBuilder enable = new StringBuilder();
            for (int i = 0; i + 1 < fades.size(); i += 2) {
                if (enable.length() > 0) {
                    enable.append('+');
                }
                enable.append("between(t,").append(fades.get(i)).append(',').append(fades.get(i + 1)).append(')');
            }
            filter = "volume=volume=" + level + ":enable='" + enable + "'";
        }
        List<String> cmd = ffmpeg();
        cmd.addAll(Arrays.asList("-i", in.path, "-vn", "-af", filter));
        if (out.duration != null) {
            cmd.addAll(Arrays.asList("-t", out.duration));
        }
        cmd.addAll(Arrays.asList("-c:a", "aac", "-b:a", "128k", out.path));
        run(cmd, sc);
    }

    /**
     * Puts the video of video.path and the audio of audio.path into out.path (video codec out.videoCodec, audio codec
     * out.audioCodec at out.audioBitrate kbit/s), cut to the video's length. The length is probed, since the callers'
     * video.duration may be stale; with an ending, that ending is already part of the video.
     */
    public void combineAudioAndVideo(MediaDesc video, MediaDesc audio, MediaDesc out, ShellUtils.ShellCallback sc, boolean withEnding) throws IOException, InterruptedException {
        String length = probe(video.path).duration;
        List<String> cmd = ffmpeg();
        cmd.addAll(Arrays.asList("-i", video.path, "-i", audio.path, "-map", "0:v:0", "-map", "1:a:0",
                "-c:v", out.videoCodec != null ? out.videoCodec : "copy", "-c:a", out.audioCodec != null ? out.audioCodec : "aac"));
        if (out.audioBitrate > 0) {
            cmd.addAll(Arrays.asList("-b:a", out.audioBitrate + "k"));
        }
        if (length != null) {
            cmd.addAll(Arrays.asList("-t", length));
        }
        cmd.addAll(Arrays.asList("-movflags", "+faststart", out.path));
        run(cmd, sc);
        setDuration(out);
    }

    private void concat(MediaDesc out, String list, ShellUtils.ShellCallback sc) throws IOException, InterruptedException {
        List<String> inputs = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new java.io.FileInputStream(list), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("file ")) {
                    String path = line.substring(5).trim();
                    if (path.startsWith("'") && path.endsWith("'") && path.length() >= 2) {
                        path = path.substring(1, path.length() - 1);
                    }
                    inputs.add(path);
                }
            }
        } finally {
            reader.close();
        }

        List<Info> infos = new ArrayList<Info>();
        boolean anyAudio = false;
        for (String input : inputs) {
            Info info = probe(input);
            infos.add(info);
            anyAudio |= info.hasAudio;
        }
        int width = out.width;
        int height = out.height;
        if ((width <= 0 || height <= 0) && !infos.isEmpty()) {
            width = infos.get(0).width;
            height = infos.get(0).height;
        }

        List<String> cmd = ffmpeg();
        StringBuilder graph = new StringBuilder();
        StringBuilder joint = new StringBuilder();
        for (int i = 0; i < inputs.size(); i++) {
            cmd.addAll(Arrays.asList("-i", inputs.get(i)));
            graph.append("[").append(i).append(":v]").append(fit(width, height)).append(",format=yuv420p[v").append(i).append("];");
            joint.append("[v").append(i).append("]");
            if (anyAudio) {
                if (infos.get(i).hasAudio) {
                    graph.append("[").append(i).append(":a]aresample=44100,aformat=sample_fmts=fltp:channel_layouts=stereo[a").append(i).append("];");
                } else {
                    graph.append("anullsrc=r=44100:cl=stereo,atrim=duration=")
                            .append(infos.get(i).duration != null ? infos.get(i).duration : "0")
                            .append(",aformat=sample_fmts=fltp:channel_layouts=stereo[a").append(i).append("];");
                }
                joint.append("[a").append(i).append("]");
            }
        }
        // The joint has no frame rate of its own; without fps the MP4 muxer would duplicate
        // frames up to the filter's microsecond time base.
        graph.append(joint).append("concat=n=").append(inputs.size()).append(":v=1:a=").append(anyAudio ? 1 : 0).append("[j]");
        if (anyAudio) {
            graph.append("[a]");
        }
        graph.append(";[j]fps=25[v]");
        cmd.addAll(Arrays.asList("-filter_complex", graph.toString(), "-map", "[v]"));
        if (anyAudio) {
            cmd.addAll(Arrays.asList("-map", "[a]", "-c:a", "aac", "-b:a", "128k"));
        }
        String codec = out.videoCodec != null && !out.videoCodec.equals("copy") ? out.videoCodec : "libx264";
        cmd.addAll(Arrays.asList("-c:v", codec, "-movflags", "+faststart", out.path));
        run(cmd, sc);
        setDuration(out);
    }

    /** Scale into width x height with the aspect kept and pad the rest (even sizes for H.264); 0 keeps the size, made even. */
    private static String fit(int width, int height) {
        if (width <= 0 || height <= 0) {
            return "scale=trunc(iw/2)*2:trunc(ih/2)*2,setsar=1";
        }
        int w = width - width % 2;
        int h = height - height % 2;
        return "scale=" + w + ":" + h + ":force_original_aspect_ratio=decrease,pad=" + w + ":" + h + ":(ow-iw)/2:(oh-ih)/2,setsar=1";
    }

    /** atempo takes 0.5 to 100, so slower speeds are chained. */
    private static String atempo(double factor) {
        StringBuilder sb = new StringBuilder();
        while (factor < 0.5) {
            sb.append("atempo=0.5,");
            factor /= 0.5;
        }
        return sb.append("atempo=").append(factor).toString();
    }

    /** Escapes a value for a filter option inside a filter graph. */
    private static String escape(String value) {
        String option = value.replace("\\", "\\\\").replace("'", "\\'").replace(":", "\\:");
        return option.replace("\\", "\\\\").replace("'", "\\'").replace("[", "\\[").replace("]", "\\]")
                .replace(",", "\\,").replace(";", "\\;");
    }

    private static List<String> ffmpeg() {
        return new ArrayList<String>(Arrays.asList("ffmpeg", "-nostdin", "-hide_banner", "-y"));
    }

    private static void setDuration(MediaDesc out) throws IOException, InterruptedException {
        if (new File(out.path).isFile()) {
            String duration = probe(out.path).duration;
            if (duration != null) {
                out.duration = duration;
            }
        }
    }

    private int run(List<String> cmd, ShellUtils.ShellCallback sc) throws IOException, InterruptedException {
        Log.i(TAG, "run: " + cmd);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true);
        Process process = pb.start();
        runningProcess = process;
        try {
            // ffmpeg ends its progress lines with '\r'; readLine splits on it too.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    if (sc != null) {
                        sc.shellOut(line);
                    }
                }
            } catch (IOException e) {
                // Destroying runningProcess closes its output; the run then ends with the exit code.
                if (!process.waitFor(5, TimeUnit.SECONDS)) {
                    throw e;
                }
            }
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                Log.e(TAG, "ffmpeg exited with " + exitCode + ": " + cmd);
            }
            if (sc != null) {
                sc.processComplete(exitCode);
            }
            return exitCode;
        } finally {
            process.destroy();
            runningProcess = null;
        }
    }

    private static final class Info {
        int width;
        int height;
        boolean hasAudio;
        String fps;
        String duration;
    }

    private static Info probe(String path) throws IOException, InterruptedException {
        Info info = new Info();
        Process process = new ProcessBuilder("ffprobe", "-v", "error",
                "-show_entries", "stream=codec_type,width,height,avg_frame_rate:format=duration",
                "-of", "default=noprint_wrappers=1", path).redirectErrorStream(true).start();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String type = null;
            boolean video = false;
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = line.substring(0, eq);
                String value = line.substring(eq + 1).trim();
                if (key.equals("codec_type")) {
                    type = value;
                    if (value.equals("audio")) {
                        info.hasAudio = true;
                    }
                } else if ("video".equals(type) && !video && key.equals("width")) {
                    info.width = Integer.parseInt(value);
                } else if ("video".equals(type) && !video && key.equals("height")) {
                    info.height = Integer.parseInt(value);
                } else if ("video".equals(type) && !video && key.equals("avg_frame_rate")) {
                    info.fps = value;
                    video = true;
                } else if (key.equals("duration") && !value.equals("N/A")) {
                    info.duration = value;
                }
            }
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                Log.e(TAG, "ffprobe exited with " + exitCode + " for " + path);
            }
        } finally {
            process.destroy();
        }
        return info;
    }
}
