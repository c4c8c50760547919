package ads;

/**
 * Stand-in for an interstitial ad service, which is not rebuilt here: a show is only counted.
 */
public class Interstitial {
    public static int shown;

    public static void show() {
        shown++;
    }
}
