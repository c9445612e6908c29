/*
 * Declares a type-use marker annotation kept in compiled output but hidden from runtime
 * reflection.
 */
package kotlinx.android.parcel

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.TYPE)
annotation class RawValue
