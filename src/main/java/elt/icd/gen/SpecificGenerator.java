package elt.icd.gen;

/**
 * Generic code generation interface.
 *
 * @param <T> type of the input object
 */
public interface SpecificGenerator<T> {

    /**
     * @return human readable generator name
     */
    String getName();

    /**
     * @return human readable generator version
     */
    String getVersion();

    /**
     * @return configuration instance associated with current generator
     */
    GeneratorConfig getConfig();

    /**
     * Processes the input object.
     * @param t input object
     */
    void process(final T t);

}
