package com.evronia.clone.ui.home

class UserIdComparator<T>: Comparator<T> {

    override fun compare(a: T, b: T): Int {
        // Both arguments are cast to CloneUi, so any other type throws.
        return compareValues((a as CloneUi).userId, (b as CloneUi).userId)
    }
}
