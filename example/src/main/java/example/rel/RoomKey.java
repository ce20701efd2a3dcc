package example.rel;

/**
 * Application identity of Room.
 */
public class RoomKey extends IntKey {

    public RoomKey() {
    }

    public RoomKey(String s) {
        super(s);
    }
}
