/*
 * Stand-in for the vehicles' DVR stream server (a device that cannot be had here): a TCP server on
 * 127.0.0.1 speaking the live-stream protocol that GetVideoThread writes and reads. Each request
 * names a vehicle and a channel; the answer streams that channel's H.264 file and audio file from
 * stubs/data, as stubs/data/fleet.json lists them. Not part of the app; the build adds it to the
 * test sources.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DvrStreamServer {
    private static final int FPS = 10;
    private static final int REQUEST_SIZE = 91; // "001", id[32], channel[2], "L", then 53 bytes of padding

    private final JSONObject vehicles;
    private final ServerSocket server;

    public DvrStreamServer(FleetCloudServer fleet) throws IOException, JSONException {
        vehicles = fleet.data.getJSONObject("vehicles");
        server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        fleet.setDvrAddress(address());
        Thread accept = new Thread(this::acceptLoop, "dvr-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread stream = new Thread(() -> serve(client), "dvr-stream");
                stream.setDaemon(true);
                stream.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            byte[] request = new byte[REQUEST_SIZE];
            new DataInputStream(socket.getInputStream()).readFully(request);
            String vehicle = new String(request, 3, 32, StandardCharsets.US_ASCII).trim();
            int channel = Integer.parseInt(new String(request, 35, 2, StandardCharsets.US_ASCII));
            if (!new String(request, 0, 3, StandardCharsets.US_ASCII).equals("001") || request[37] != 'L'
                    || !vehicles.has(vehicle)) {
                return;
            }
            JSONArray live = vehicles.getJSONObject(vehicle).getJSONArray("live");
            if (channel < 1 || channel > live.length()) return;
            JSONObject media = live.getJSONObject(channel - 1);
            List<byte[]> frames = accessUnits(read(media.getString("video")));
            String audioName = media.optString("audio", "");
            byte[] audio = audioName.isEmpty() ? new byte[0] : read(audioName);

            OutputStream out = socket.getOutputStream();
            byte[] head = new byte[18]; // 4 zero bytes, the frame rate, 10 bytes
            littleEndian(head, 4, FPS);
            out.write(head);
            int audioPos = 0;
            for (int tick = 0; ; tick++) {
                out.write(packet('V', 0, frames.get(tick % frames.size())));
                if (audio.length > 0) {
                    byte[] chunk = audioName.endsWith(".aac") ? adtsFrame(audio, audioPos) : rawChunk(audioName, audio, audioPos);
                    out.write(packet('A', audioType(audioName), chunk));
                    audioPos = (audioPos + chunk.length) % audio.length;
                }
                out.flush();
                Thread.sleep(1000 / FPS);
            }
        } catch (IOException | JSONException | InterruptedException | RuntimeException e) {
            // the viewer went away, or asked for something this DVR does not have
        }
    }

    private static byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(FleetCloudServer.DATA_DIR, name).toPath());
    }

    /** 'V' or 'A', payload size, 4 bytes, 10 bytes whose first tells the audio codec (0 for H.264), payload. */
    public static byte[] packet(char type, int codec, byte[] payload) {
        byte[] packet = new byte[19 + payload.length];
        packet[0] = (byte) type;
        littleEndian(packet, 1, payload.length);
        packet[9] = (byte) codec;
        System.arraycopy(payload, 0, packet, 19, payload.length);
        return packet;
    }

    private static void littleEndian(byte[] to, int at, int value) {
        for (int i = 0; i < 4; i++) to[at + i] = (byte) (value >> (8 * i));
    }

    /** 0x05 G.711 u-law, 0x06 A-law, 0x03 G.726-32; AAC is told by its ADTS headers. */
    private static int audioType(String name) {
        if (name.endsWith(".ulaw")) return 0x05;
        if (name.endsWith(".alaw")) return 0x06;
        if (name.endsWith(".g726")) return 0x03;
        return 0x00;
    }

    /** One tick of 8 kHz audio: 8 bits a sample for G.711, 4 for G.726-32. */
    private static byte[] rawChunk(String name, byte[] audio, int from) {
        int size = Math.min((name.endsWith(".g726") ? 4000 : 8000) / FPS, audio.length - from);
        byte[] chunk = new byte[size];
        System.arraycopy(audio, from, chunk, 0, size);
        return chunk;
    }

    private static byte[] adtsFrame(byte[] audio, int from) {
        int length = ((audio[from + 3] & 0x03) << 11) | ((audio[from + 4] & 0xff) << 3) | ((audio[from + 5] & 0xe0) >> 5);
        byte[] frame = new byte[length];
        System.arraycopy(audio, from, frame, 0, length);
        return frame;
    }

    /** Splits an Annex B stream into access units; SPS and PPS stay with the IDR frame they precede. */
    private static List<byte[]> accessUnits(byte[] stream) {
        List<byte[]> units = new ArrayList<byte[]>();
        ByteArrayOutputStream unit = new ByteArrayOutputStream();
        boolean hasSlice = false;
        int start = nextStart(stream, 0);
        while (start >= 0) {
            int next = nextStart(stream, start + 3);
            int end = next < 0 ? stream.length : next;
            int header = stream[start + 2] == 1 ? start + 3 : start + 4;
            int type = stream[header] & 0x1f;
            boolean slice = type == 1 || type == 5;
            if (hasSlice && (slice || type == 6 || type == 7 || type == 8 || type == 9)) {
                units.add(unit.toByteArray());
                unit.reset();
                hasSlice = false;
            }
            unit.write(0);
            unit.write(stream, header - 3, end - header + 3); // every NAL with a 4-byte start code
            hasSlice |= slice;
            start = next;
        }
        if (unit.size() > 0) units.add(unit.toByteArray());
        return units;
    }

    private static int nextStart(byte[] s, int from) {
        for (int i = from; i + 3 < s.length; i++) {
            if (s[i] == 0 && s[i + 1] == 0 && (s[i + 2] == 1 || (s[i + 2] == 0 && s[i + 3] == 1))) return i;
        }
        return -1;
    }
}
