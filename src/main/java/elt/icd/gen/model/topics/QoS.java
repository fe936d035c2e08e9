package elt.icd.gen.model.topics;

/**
 * Quality of service of a topic interface definition.
 */
public interface QoS {
}
