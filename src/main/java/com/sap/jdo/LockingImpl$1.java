package com.sap.jdo;

/* package */ class LockingImpl$1 {
}
