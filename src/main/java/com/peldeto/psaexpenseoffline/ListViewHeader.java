/*
 * Lets list rows report whether they are section headers.
 */
package com.peldeto.psaexpenseoffline;

public interface ListViewHeader {
    boolean isSection();
}
