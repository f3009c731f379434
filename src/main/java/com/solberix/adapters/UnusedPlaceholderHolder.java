/*
 * Declares an empty package-private class with no members.
 */
package com.solberix.adapters;

class UnusedPlaceholderHolder {
}
