/*
 * Persists the current user in shared preferences under one key that holds the user name. If the
 * key is present the user is authorized; if it is absent the user is anonymous.
 */
package ru.yandex.money.android.sdk.impl.presentation;

import kotlin.jvm.internal.Intrinsics;

import android.content.SharedPreferences;

import ru.yandex.money.android.sdk.ui.AnonymousUser;
import ru.yandex.money.android.sdk.ui.AuthorizedUser;
import ru.yandex.money.android.sdk.ui.CurrentUser;
import ru.yandex.money.android.sdk.repository.CurrentUserRepository;

public final class UserNameStorage implements CurrentUserRepository {

    private final SharedPreferences sharedPreferences;

    public UserNameStorage(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public CurrentUser getCurrentUser() {
        return sharedPreferences.contains("current_user_name")
                ? new AuthorizedUser(sharedPreferences.getString("current_user_name", null))
                : AnonymousUser.INSTANCE;
    }

    @Override
    public void setCurrentUser(CurrentUser currentUser) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // An anonymous user clears the key and an authorized user overwrites it; any other
        // CurrentUser type leaves the preferences unchanged, though apply still runs.
        if (Intrinsics.areEqual(currentUser, AnonymousUser.INSTANCE)) {
            editor.remove("current_user_name");
        } else if (currentUser instanceof AuthorizedUser) {
            editor.putString("current_user_name", ((AuthorizedUser) currentUser).userName);
        }
        // apply updates the in-memory preferences at once and writes them to disk asynchronously.
        editor.apply();
    }

}
