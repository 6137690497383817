function crqDemarrer() {
    document.body.dataset.pack = '1';
}
