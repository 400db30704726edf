/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.bea.workshop.wls.core.server.internal;

class WlsJ2EEDeploymentHelper$1 {}
