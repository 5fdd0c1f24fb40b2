/*
 * Orders clones by ascending userId; with compareValues a null userId sorts first.
 */
package com.evronia.clone.ui.home

class UserIdComparator : Comparator<CloneUi> {

    override fun compare(a: CloneUi, b: CloneUi): Int {
        return compareValues(a.userId, b.userId)
    }
}
