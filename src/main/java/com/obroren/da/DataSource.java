package com.obroren.da;

/**
 * Where a transport gets its data from.
 */
public interface DataSource {
}
