// Stand-in for the maker's base library: thrown where the code reaches a case it rules out.
package com.calnolio.base.sugar;

public class ShouldNeverHappenException extends RuntimeException {
}
