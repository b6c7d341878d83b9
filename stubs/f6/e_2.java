package f6;

/** Stand-in for a consent form error. */
public class e_2 {
}
