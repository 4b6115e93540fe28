import java.util.Random;

/**
 * The game's random numbers: nextInt(n) gives 0..n-1.
 */
public final class RandomSource extends Random {
}
