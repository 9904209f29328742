package app.attachments

/** The app's theme service, injected into the media screens. */
class ThemeService
