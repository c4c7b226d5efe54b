/*
 * Kinds of value a SymptomItem shows, each with its own drawing branch.
 */
package com.pridator.period;

enum SIValueType {
    SYMPTOM,
    MOOD,
    QUANTITY,
    COLOR,
    MLR,
    ADD_SYMPTOM,
}
