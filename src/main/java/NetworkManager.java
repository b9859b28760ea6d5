/*
 * Builds, sends and receives the game's server traffic. sendRequest fills a TextBlock's attribute
 * table from session values and form fields, and encodeRequest packs them into a framed binary
 * packet encrypted with TeaEncryptor. The packet goes into a RequestQueue as a ServerConfig that
 * names this manager as its listener. Replies come back through onResponse, which decodes a UTF-8
 * JSON body into one Hashtable per group for the NetController, or through onFailure, which passes
 * the error message on. pause, resume and start only forward to the queue.
 */
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;

public final class NetworkManager implements StateListener {
    private RequestQueue transport;
    private NetController dataStore;
    private GameContext session;

    public NetworkManager(GameContext gameContext, NetController store) {
        this.dataStore = store;
        this.session = gameContext;
        this.transport = new RequestQueue(gameContext);
    }

    public final void start() {
        this.transport.start();
    }

    /**
     * A reply with no body is dropped. Otherwise the parsed tables go to handleResponses first and
     * then to receive, both with the same array.
     */
    public final void onResponse(ServerConfig config) {
        byte[] results;
        if ((results = config.getBody()) == null) {
            return;
        }
        Hashtable[] lists = NetworkManager.parseResponse(results);
        this.dataStore.handleResponses(lists);
        this.dataStore.receive(lists);
    }

    public final void onFailure(ServerConfig config) {
        this.dataStore.showError(config.getMessage());
    }

    /**
     * Decodes the body as UTF-8 and runs JsonParser, then builds one Hashtable per parsed group,
     * sized to the parser's group count. Each table holds the group name under "type" plus every
     * item's key and value, so an item key "type" would replace the group name.
     */
    private static Hashtable[] parseResponse(byte[] data) {
        Hashtable[] results = null;
        try {
            String payload = new String(data, "UTF-8");
            JsonParser parser = new JsonParser();
            parser.parse(payload);
            results = new Hashtable[parser.getCount()];
            for (int i = 0; i < results.length; ++i) {
                results[i] = new Hashtable(10);
                ItemGroup next = parser.getGroup(i);
                Hashtable hashtable = results[i];
                String string = null;
                hashtable.put("type", next.name);
                for (int j = 0; j < next.items.size(); ++j) {
                    FormField item = next.items.size() == 0 ? null : (FormField)next.items.elementAt(j);
                    results[i].put(item.getKey(), item.getValue());
                }
            }
        }
        catch (Exception exception) {
            String errorText = null;
            exception.printStackTrace();
        }
        // Any exception is printed and whatever exists so far is returned. That is null if the
        // failure came before the array was made, or an array with some slots still null if it
        // came during the loop.
        return results;
    }

    /**
     * Records the block as the current screen's last request and calls dataStore.begin(). A text
     * starting with "http" is handed to the platform through platformRequest and ends the call
     * with no server request. Otherwise the block is encoded and queued.
     */
    public final void sendRequest(TextBlock block, FormField[] fields) {
        this.session.getCurrentScreen().lastRequest = block;
        // When the store reports status 1, the queue is paused before the new request goes out.
        if (this.dataStore.status == 1) {
            this.transport.pause();
        }
        this.dataStore.begin();
        if (!block.text.equals("")) {
            try {
                if (block.text.startsWith("http")) {
                    this.session.midlet.platformRequest(block.text);
                    return;
                }
            }
            catch (ConnectionNotFoundException connectionNotFoundException) {
                connectionNotFoundException.printStackTrace();
                return;
            }
        }
        GameContext context = this.session;
        FormField[] fields2 = fields;
        GameContext context2 = context;
        TextBlock block2 = block;
        if (block.attributes == null) {
            block2.attributes = new Hashtable();
        }
        // Each name in lines is filled from the session parameters first. Form fields are added
        // after, so a field with the same key overrides the session value.
        if (block2.lines != null) {
            for (int i = 0; i < block2.lines.length; ++i) {
                block2.attributes.put(block2.lines[i], NetController.getString(context2.sessionParams, block2.lines[i]));
            }
        }
        if (fields2 != null) {
            for (int i = 0; i < fields2.length; ++i) {
                block2.attributes.put(fields2[i].getKey(), fields2[i].getValue());
            }
        }
        // An encoding failure leaves payload null, and the request is then sent as a GET with no
        // body.
        byte[] payload = null;
        try {
            payload = this.encodeRequest(block);
        }
        catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
        }
        String url = block.text;
        NetworkManager networkManager = this;
        TextBlock requestBlock = block;
        // An empty or blank text falls back to the path "main".
        if ((url = requestBlock.text) == null || url.trim().length() == 0) {
            url = "main";
        }
        // A clientId of 888888 prefixes ServerConfig.devBase. Any other id prefixes
        // ServerConfig.prodBase.
        String url2 = this.session.clientId == 888888 ? String.valueOf(ServerConfig.devBase) + url : String.valueOf(ServerConfig.prodBase) + url;
        ServerConfig config = new ServerConfig(url2, payload, this);
        if (payload == null) {
            config.setMethod("GET");
        } else {
            config.setMethod("POST");
        }
        this.transport.send(config);
    }

    public final void pause() {
        this.transport.pause();
    }

    public final void resume() {
        this.transport.resume();
    }

    /**
     * Packet layout is byte 0 = 2, a 4-byte total length, the short 100, flags 4, clientId, gameId
     * and serverId at 4 bytes each, then a 2-byte secret length and up to 32 secret bytes. After
     * those come a 2-byte uuid length and the uuid, 4 zero bytes, a 2-byte scale, the encoded
     * params and a closing byte 3. The method returns null when the block or its params are null.
     */
    private byte[] encodeRequest(TextBlock block) throws UnsupportedEncodingException {
        byte[] secretBytes;
        byte[] joinBytes;
        int packetLength;
        int count;
        if (block == null) {
            return null;
        }
        byte[] paramBytes = NetworkManager.encodeParams(block.attributes);
        if (paramBytes == null) {
            return null;
        }
        String secret = this.session.secret;
        if (secret != null) {
            // manual UTF-8 encoding of the secret
            int index;
            int length = secret.length();
            // Each char encodes to at most 3 bytes here, so 4 bytes per char can't overflow. Only
            // the used prefix is copied into packet.
            byte[] tempBuffer = new byte[length << 2];
            int bufferIndex = 0;
            for (int i = 0; i < length; ++i) {
                int c = secret.charAt(i);
                if (c < 128) {
                    tempBuffer[bufferIndex++] = (byte)c;
                    continue;
                }
                if (c < 2048) {
                    tempBuffer[bufferIndex++] = (byte)((c >> 6 & 0x1F) | 0xC0);
                    tempBuffer[bufferIndex++] = (byte)((c & 0x3F) | 0x80);
                    continue;
                }
                if (c < 65536) {
                    index = bufferIndex++;
                    bufferIndex = index + 1;
                    tempBuffer[index] = (byte)((c >> 12 & 0xF) | 0xE0);
                    index = bufferIndex++;
                    bufferIndex = index + 1;
                    tempBuffer[index] = (byte)((c >> 6 & 0x3F) | 0x80);
                    index = bufferIndex++;
                    bufferIndex = index + 1;
                    tempBuffer[index] = (byte)((c & 0x3F) | 0x80);
                    continue;
                }
                if (c >= 0x200000) continue;
                index = bufferIndex++;
                bufferIndex = index + 1;
                tempBuffer[index] = (byte)((c >> 18 & 7) | 0xF0);
                index = bufferIndex++;
                bufferIndex = index + 1;
                tempBuffer[index] = (byte)((c >> 12 & 0x3F) | 0x80);
                index = bufferIndex++;
                bufferIndex = index + 1;
                tempBuffer[index] = (byte)((c >> 6 & 0x3F) | 0x80);
                index = bufferIndex++;
                bufferIndex = index + 1;
                tempBuffer[index] = (byte)((c & 0x3F) | 0x80);
            }
            byte[] packet = new byte[bufferIndex];
            for (int i = 0; i < bufferIndex; ++i) {
                packet[i] = tempBuffer[i];
            }
            joinBytes = packet;
        } else {
            joinBytes = new byte[0];
        }
        // Only the first 32 secret bytes go into the packet, and the stored length is capped to
        // match.
        if ((count = (secretBytes = joinBytes).length) > 32) {
            count = 32;
        }
        String uuid = "";
        if (this.session.sessionParams.containsKey("_uuid")) {
            uuid = (String)this.session.sessionParams.get("_uuid");
        }
        byte[] uuidBytes = new byte[0];
        try {
            uuidBytes = uuid.getBytes("UTF-8");
        }
        catch (Exception exception) {
            try {
                uuidBytes = uuid.getBytes("UTF-8");
            }
            catch (Exception exception2) {
                exception2.printStackTrace();
            }
            exception.printStackTrace();
        }
        // For example, an 8-byte secret, no uuid and 10 param bytes give 25+8+2+0+4+2+10+1 = 52.
        packetLength = count + 25;
        packetLength += 2;
        packetLength += uuidBytes.length;
        packetLength += 4;
        packetLength += 2;
        packetLength += paramBytes.length;
        short scale = block.scale;
        byte[] paramBytes2 = new byte[packetLength += 1];
        paramBytes2[0] = 2;
        NetworkManager.writeLong(paramBytes2, 1, packetLength);
        NetworkManager.writeShort(paramBytes2, 5, (short)100);
        long flags = 4L;
        this.session.getClass();
        NetworkManager.writeLong(paramBytes2, 7, flags);
        NetworkManager.writeLong(paramBytes2, 11, this.session.clientId);
        NetworkManager.writeLong(paramBytes2, 15, this.session.gameId);
        NetworkManager.writeLong(paramBytes2, 19, this.session.serverId);
        NetworkManager.writeShort(paramBytes2, 23, (short)count);
        System.arraycopy(secretBytes, 0, paramBytes2, 25, count);
        int offset = 25;
        NetworkManager.writeShort(paramBytes2, offset += count, (short)uuidBytes.length);
        System.arraycopy(uuidBytes, 0, paramBytes2, offset += 2, uuidBytes.length);
        NetworkManager.writeLong(paramBytes2, offset += uuidBytes.length, 0L);
        NetworkManager.writeShort(paramBytes2, offset += 4, scale);
        System.arraycopy(paramBytes, 0, paramBytes2, offset += 2, paramBytes.length);
        paramBytes2[offset += paramBytes.length] = 3;
        // Tracing that example, the params start at 41, the byte 3 lands at 51, and 51+1 equals
        // 52. Any mismatch makes the method return null, and the request then goes as a GET.
        if (packetLength != offset + 1) {
            return null;
        }
        // The whole framed packet, including its header, is encrypted with a fixed key.
        return new TeaEncryptor().encrypt(paramBytes2, "<ENCRYPTION_KEY>".getBytes());
    }

    /**
     * Writes only the low 32 bits of value, high byte first. Longer ids or flags are cut to 4
     * bytes.
     */
    private static void writeLong(byte[] buffer, int offset, long value) {
        buffer[offset] = (byte)(value >> 24 & 0xFFL);
        buffer[offset + 1] = (byte)(value >> 16 & 0xFFL);
        buffer[offset + 2] = (byte)(value >> 8 & 0xFFL);
        buffer[offset + 3] = (byte)(value & 0xFFL);
    }

    /**
     * Writes the short high byte first. readShort reverses it, so bytes 0x01 0x2C read back as
     * 300.
     */
    private static void writeShort(byte[] buffer, int offset, short value) {
        buffer[offset] = (byte)(value >> 8);
        buffer[offset + 1] = (byte)value;
    }

    public static short readShort(byte[] buffer, int offset) {
        // The high byte keeps its sign, so 0xFF 0xFF reads as -1.
        return (short)(buffer[offset] << 8 | (buffer[offset + 1] & 0xFF));
    }

    /**
     * Produces a 2-byte entry count and then, for each entry, a 1-byte key length, the key, a
     * 2-byte value length and the value, all in UTF-8. For example, {"a":"bc"} gives 00 01 01 61
     * 00 02 62 63. Every value must be a String, and any exception makes the whole result null.
     */
    public static byte[] encodeParams(Hashtable table) {
        if (table == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = table.size();
        try {
            Enumeration keys = table.keys();
            byte[] sizeBuffer = new byte[2];
            NetworkManager.writeShort(sizeBuffer, 0, (short)size);
            out.write(sizeBuffer);
            while (keys.hasMoreElements()) {
                byte[] keyBytes;
                String key = (String)keys.nextElement();
                int length = 1 + (keyBytes = key.getBytes("UTF-8")).length;
                byte[] valueBytes = ((String)table.get(key)).getBytes("UTF-8");
                byte[] entryBuffer = new byte[(length += 2) + valueBytes.length];
                // A key's byte length is held in one byte, so keys must stay under 256 bytes to
                // read back correctly.
                entryBuffer[0] = (byte)keyBytes.length;
                System.arraycopy(keyBytes, 0, entryBuffer, 1, keyBytes.length);
                NetworkManager.writeShort(entryBuffer, 1 + keyBytes.length, (short)valueBytes.length);
                System.arraycopy(valueBytes, 0, entryBuffer, 1 + keyBytes.length + 2, valueBytes.length);
                out.write(entryBuffer);
            }
            return out.toByteArray();
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }
}
