package internal.atlaslite.jcce.util.random;

import java.util.Random;

/**
 * Creates sources of random numbers.
 */
@FunctionalInterface
public interface RandomFactory
{
    /**
     * @return a new random source
     */
    Random newRandom();
}
