/*
 * Holds a patient's email and name; a non-blank email means registered.
 */
package com.braveza.dria.data

data class PatientProfile(
    val email: String = "",
    val name: String = "",
) {
    val isRegistered: Boolean get() = email.isNotBlank()
}
