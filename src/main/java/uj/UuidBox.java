/*
 * Registers a ProtectionSpecificHeader subclass under its own system UUID, so the parser can map
 * that id to this class; parse keeps the given buffer and getData returns it.
 */
package uj;

import com.googlecode.mp4parser.boxes.piff.ProtectionSpecificHeader;

import java.nio.ByteBuffer;
import java.util.UUID;

public class UuidBox extends ProtectionSpecificHeader {

    public static UUID uuid = UUID.fromString("00000000-0000-0000-0000-000000000000");

    static {
        // Runs only once this class is initialized, so it must load before parsing to be found.
        ProtectionSpecificHeader.uuidRegistry.put(uuid, UuidBox.class);
    }

    ByteBuffer buffer;

    @Override
    public UUID getSystemId() {
        return uuid;
    }

    @Override
    public ByteBuffer getData() {
        return buffer;
    }

    @Override
    public void parse(ByteBuffer buffer) {
        // Stores the caller's buffer itself, so later reads see changes to it.
        this.buffer = buffer;
    }
}
