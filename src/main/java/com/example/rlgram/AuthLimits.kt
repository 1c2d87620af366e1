/*
 * Sets length limits for login, password, nickname and tag. Field trimmers cap length while the
 * user types, and validators return a Russian error message or null. The trimmers only cut to the
 * maximum, so minimums and the tag character set are enforced only by the validators.
 */
package com.example.rlgram

/** Длина логина и пароля. */
const val MIN_LOGIN_OR_PASSWORD_LENGTH = 6
/**
 * Login and password share one range, 6 to 10 characters.
 */
const val MAX_LOGIN_OR_PASSWORD_LENGTH = 10

const val MIN_NICKNAME_LENGTH = 2
const val MAX_NICKNAME_LENGTH = 32

const val MIN_TAG_LENGTH = 3
const val MAX_TAG_LENGTH = 20

fun trimLoginField(input: String): String = input.take(MAX_LOGIN_OR_PASSWORD_LENGTH)

fun trimNicknameField(input: String): String = input.take(MAX_NICKNAME_LENGTH)

/**
 * The text is cut to 20 before "@" is removed, so any "@" leaves the result shorter than 20.
 */
fun trimTagField(input: String): String = input.take(MAX_TAG_LENGTH).lowercase()
    .replace("@", "")

/** Сообщение об ошибке или null, если данные корректны. */
fun validateLoginAndPassword(username: String, password: String): String? {
    // Only the username is trimmed, so spaces in the password count. The minimum check runs first,
    // so one short field returns the range message even if the other field is too long.
    val u = username.trim()
    if (u.length < MIN_LOGIN_OR_PASSWORD_LENGTH || password.length < MIN_LOGIN_OR_PASSWORD_LENGTH) {
        return "Логин и пароль — от $MIN_LOGIN_OR_PASSWORD_LENGTH до $MAX_LOGIN_OR_PASSWORD_LENGTH символов"
    }
    if (u.length > MAX_LOGIN_OR_PASSWORD_LENGTH || password.length > MAX_LOGIN_OR_PASSWORD_LENGTH) {
        return "Логин и пароль — не более $MAX_LOGIN_OR_PASSWORD_LENGTH символов"
    }
    return null
}

fun validateNickname(nickname: String): String? {
    // A trimmed value is measured, so "  a  " has length 1 and fails.
    val n = nickname.trim()
    if (n.length < MIN_NICKNAME_LENGTH) {
        return "Ник — от $MIN_NICKNAME_LENGTH до $MAX_NICKNAME_LENGTH символов"
    }
    if (n.length > MAX_NICKNAME_LENGTH) {
        return "Ник — не более $MAX_NICKNAME_LENGTH символов"
    }
    return null
}

fun validateTag(tag: String): String? {
    // " @Rl_Fan " becomes "rl_fan", length 6, which passes. The regex runs after the length
    // checks, so a two-character tag reports its length, not its characters.
    val t = tag.trim().lowercase().replace("@", "")
    if (t.length < MIN_TAG_LENGTH) {
        return "Тег — от $MIN_TAG_LENGTH до $MAX_TAG_LENGTH символов"
    }
    if (t.length > MAX_TAG_LENGTH) {
        return "Тег — не более $MAX_TAG_LENGTH символов"
    }
    if (t.matches(Regex("^[a-z0-9_]+$")).not()) {
        return "Тег: только латиница, цифры и _"
    }
    return null
}

fun validateNewPassword(password: String): String? {
    // The password is not trimmed, and both bounds give the same message.
    if (password.length < MIN_LOGIN_OR_PASSWORD_LENGTH || password.length > MAX_LOGIN_OR_PASSWORD_LENGTH) {
        return "Пароль — от $MIN_LOGIN_OR_PASSWORD_LENGTH до $MAX_LOGIN_OR_PASSWORD_LENGTH символов"
    }
    return null
}
