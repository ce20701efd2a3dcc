/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.sap.jdo.common.sco;

class ScoCollection$1
{
}
