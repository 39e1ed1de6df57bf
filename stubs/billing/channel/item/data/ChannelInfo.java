/*
 * Stand-in for the item-info record of an outside billing SDK that is not served here: parse
 * keeps the bytes it is given.
 */
package billing.channel.item.data;

public class ChannelInfo {
    public final byte[] data;

    private ChannelInfo(byte[] data) {
        this.data = data;
    }

    public static ChannelInfo parse(byte[] buf, int len) {
        byte[] data = new byte[len];
        System.arraycopy(buf, 0, data, 0, len);
        return new ChannelInfo(data);
    }
}
