package expo.modules.patternnativeprint;

public final class R {

    private R() {}
}
