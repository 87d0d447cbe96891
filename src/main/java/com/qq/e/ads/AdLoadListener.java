/*
 * Empty listener type that AdController stores through setListener; it declares no methods.
 */
package com.qq.e.ads;

public interface AdLoadListener {
}
