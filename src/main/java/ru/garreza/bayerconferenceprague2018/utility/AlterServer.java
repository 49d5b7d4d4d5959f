/*
 * Declares AlterServer, an empty public class with no fields or methods.
 */
package ru.garreza.bayerconferenceprague2018.utility;

public class AlterServer {
}
