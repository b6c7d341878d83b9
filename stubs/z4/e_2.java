package z4;

/** Stand-in for the Google API availability helper; the code only creates it. */
public class e_2 {
}
