/*
 * Declares an empty class with no fields, methods or behavior.
 */
package ro.fentara.forddashcam.database;

public class AppDatabase {
}
