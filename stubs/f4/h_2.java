package f4;

/** Stand-in for the banner ad view; the code only declares one. */
public class h_2 {
}
