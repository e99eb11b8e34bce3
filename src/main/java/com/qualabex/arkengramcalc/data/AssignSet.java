/*
 * Wraps a set of engram names so it can be stored as a JSON value inside the per-level table.
 */
package com.qualabex.arkengramcalc.data;

import com.qualabex.json.annotations.CollectionParameterType;
import com.qualabex.json.annotations.Json;

import java.util.HashSet;

public class AssignSet {
    @CollectionParameterType(param=String.class)
    @Json(name="assignSet") public HashSet<String> set = new HashSet<>();
}
