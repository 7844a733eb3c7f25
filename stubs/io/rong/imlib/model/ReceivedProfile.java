// Stand-in for RongCloud's IM receive details (io.rong.imlib.model.ReceivedProfile); the app reads nothing from it.
package io.rong.imlib.model;

public class ReceivedProfile {
}
