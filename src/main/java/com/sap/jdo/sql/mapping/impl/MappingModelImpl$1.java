/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.sap.jdo.sql.mapping.impl;

class MappingModelImpl$1 {}
