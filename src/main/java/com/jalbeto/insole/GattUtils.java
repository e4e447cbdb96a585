/*
 * Constant GATT identifiers and power-mode codes for two insole firmware kinds. The WECHAT_* UUIDs
 * are built from a 16-bit value on the Bluetooth base UUID, while the V3 ones are full 128-bit
 * strings that callers have to parse.
 */
package com.jalbeto.insole;

import java.util.UUID;

/**
 * <pre>
 * Description:  Gatt utils
 * </pre>
 */
public class GattUtils {
    /**
     * Low 64 bits of the Bluetooth base UUID.
     */
    public static final long leastSigBits = 0x800000805f9b34fbL;

   /* used for WeChat device */
    public static final UUID WECHAT_INSOLE_SERVICE_ID = new UUID(0x0000fee700001000L, leastSigBits);
	/**
	 * The high word puts the 16-bit value into bits 32-47, so this UUID prints as
	 * 0000fec7-0000-1000-8000-00805f9b34fb.
	 */
	public static final UUID WECHAT_INSOLE_W_ID = new UUID(0x0000fec700001000L, leastSigBits);
	public static final UUID WECHAT_INSOLE_R_ID = new UUID(0x0000fec800001000L, leastSigBits);

    /* used for V3 device */
    public static final String UUID_V3_SERVICE = "edfec62e-9910-0bac-5241-d8bda6932a2f";
    /**
     * These are plain strings, not UUID objects; a caller needs UUID.fromString before matching
     * them against a GATT service.
     */
    public static final String UUID_V3_WARM = "5a87b4ef-3bfa-76a8-e642-92933c31434f";
    public static final String UUID_V3_ACCEL = "2d86686a-53dc-25b3-0c4a-f0e10c8dee21";
    public static final String UUID_V3_SECONDS = "6c290d2e-1c03-aca1-ab48-a9b908bae79e";
    public static final String UUID_V3_VERSION = "6eb675ab-8bd1-1b9a-7444-621e52ec6823";
    public static final String UUID_V3_TEMPERATURE = "15005991-b131-3396-014c-664c9867b917";
    /**
     * Differs from UUID_V3_ACCEL only in the final hex digit, so a wrong copy of either one still
     * parses but addresses the other characteristic.
     */
    public static final String UUID_V3_MODE = "2d86686a-53dc-25b3-0c4a-f0e10c8dee20";

    /**
     * Held as ints 254 and 255, not as signed bytes, so a received byte must be masked with 0xff
     * before it is compared here.
     */
    public static final int V3_POWER_MODE_CHARGE = 0xfe;
    public static final int V3_POWER_MODE_REST = 0xff;
    public static final int V3_POWER_MODE_NORMAL = 0;
}
