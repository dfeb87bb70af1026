package com.raltedor.models;

/**
 * A contact, the element type of the adapters' contact caches.
 */
public class Contact {
}
