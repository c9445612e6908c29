/*
 * Declares a class-level marker annotation kept in compiled output but hidden from runtime
 * reflection.
 */
package kotlinx.android.parcel

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class Parcelize
