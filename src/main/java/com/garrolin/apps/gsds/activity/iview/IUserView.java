/*
 * Method-free marker type; UserPresenter only tests whether its implementer is also a Context.
 */
package com.garrolin.apps.gsds.activity.iview;

public interface IUserView {
}
