package l4;

/** Stand-in for the interstitial's load callback. */
public abstract class b_2 {
    public void onAdFailedToLoad(f4.k_2 error) {
    }

    public void onAdLoaded(a_2 ad) {
    }
}
